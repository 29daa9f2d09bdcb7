// Stand-in for the IntelliJ Platform's component model: @Service, @State, persistent state components and the
// service containers of the application and of each project (services made once, on first use).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.annotations.OptionTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.jdom.Element
import standin.ide.Plugin
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Path

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

enum class RoamingType { DEFAULT }

annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT, val exportable: Boolean = false)

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
  fun initializeComponent() {}
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

/** The services of the application (project == null) or of one project. */
class ComponentManager(private val project: Project?, private val scope: CoroutineScope) {
  private val services = LinkedHashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = Plugin.serviceImplementation(serviceClass.name)?.let { Class.forName(it) } ?: serviceClass
    val instance = create(implementation)
    services[serviceClass] = instance
    if (instance is PersistentStateComponent<*>) {
      loadState(instance)
      instance.initializeComponent()
    }
    return serviceClass.cast(instance)
  }

  private fun create(implementation: Class<*>): Any {
    for (constructor in implementation.declaredConstructors.filter { !it.isSynthetic }.sortedByDescending { it.parameterCount }) {
      val args = constructor.parameterTypes.map {
        when (it) {
          Project::class.java -> project
          CoroutineScope::class.java -> CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
          else -> null
        }
      }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      return constructor.newInstance(*args.toTypedArray())
    }
    error("No service constructor in ${implementation.name}")
  }

  // The @Storage file names are ignored: state goes to the system folder under app or a
  // per-project folder as <state name>.xml, unlike the platform, which writes into the file that
  // each storage names.
  private fun stateFile(component: Any): Path? {
    val name = component.javaClass.getAnnotation(State::class.java)?.name ?: return null
    val folder = project?.let { "projects/${Path.of(it.basePath).fileName}.${Integer.toHexString(it.basePath.hashCode())}" } ?: "app"
    return Path.of(PathManager.getSystemPath(), folder, "$name.xml")
  }

  @Suppress("UNCHECKED_CAST")
  private fun loadState(component: PersistentStateComponent<*>) {
    val file = stateFile(component)?.takeIf { Files.exists(it) } ?: return
    try {
      val state = component.getState()!!.javaClass.getDeclaredConstructor().newInstance()
      for (option in JDOMUtil.load(Files.readString(file)).getChildren("option")) {
        val field = state.javaClass.getDeclaredField(option.getAttributeValue("name")!!)
        val text = option.getAttributeValue("value") ?: continue
        field.isAccessible = true
        // Only long, int, boolean and String fields, or fields with an OptionTag converter, are
        // read back, unlike the platform's serializer, which also handles collections, maps and
        // nested beans.
        field.set(state, converter(field.getAnnotation(OptionTag::class.java))?.fromString(text) ?: when (field.type) {
          java.lang.Long.TYPE -> text.toLong()
          Integer.TYPE -> text.toInt()
          java.lang.Boolean.TYPE -> text.toBoolean()
          else -> text
        })
      }
      (component as PersistentStateComponent<Any>).loadState(state)
    }
    catch (e: Exception) {
      LOG.warn("Cannot read state file $file", e)
    }
  }

  @Synchronized
  fun saveAll() {
    for (component in services.values.filterIsInstance<PersistentStateComponent<*>>()) {
      val file = stateFile(component) ?: continue
      val state = component.getState() ?: continue
      val root = Element("state")
      for (field in state.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
        field.isAccessible = true
        val value = field.get(state) ?: continue
        @Suppress("UNCHECKED_CAST")
        val text = (converter(field.getAnnotation(OptionTag::class.java)) as Converter<Any>?)?.toString(value) ?: value.toString()
        root.addContent(Element("option").setAttribute("name", field.name).setAttribute("value", text))
      }
      Files.createDirectories(file.parent)
      Files.writeString(file, JDOMUtil.write(root))
    }
  }

  private fun converter(tag: OptionTag?): Converter<*>? =
    tag?.converter?.takeIf { it != Converter::class }?.java?.getDeclaredConstructor()?.newInstance()

  private companion object {
    val LOG = Logger.getInstance(ComponentManager::class.java)
  }
}
