// Stand-in for the IntelliJ Platform's PSI: elements are text ranges of their file's text, in a tree. A file is
// parsed from its document, and parsed again after each change of it; elements that the change did not touch stay
// the same objects (and valid), so that code holding them can go on editing.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.model.Pointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLFile
import standin.ide.Plugin

open class PsiElement(startOffset: Int, endOffset: Int, children: List<PsiElement> = emptyList()) {
  var startOffset: Int = startOffset
    internal set
  var endOffset: Int = endOffset
    internal set
  internal var myParent: PsiElement? = null
  internal var myChildren: List<PsiElement> = children
  internal var myFile: PsiFile? = null
  internal var valid = true

  open val containingFile: PsiFile get() = myFile!!
  open val project: Project get() = containingFile.project
  open val parent: PsiElement? get() = myParent
  open val children: Array<PsiElement> get() = myChildren.toTypedArray()
  open val text: String get() = containingFile.text.substring(startOffset, endOffset)
  open val isValid: Boolean get() = valid && containingFile.isValid
  val originalElement: PsiElement get() = this
  open val context: PsiElement? get() = parent
  open fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
  override fun toString() = "${javaClass.simpleName}($startOffset,$endOffset)"
}

/** A leaf: a token of the text. */
open class LeafPsiElement(startOffset: Int, endOffset: Int) : PsiElement(startOffset, endOffset)

/** Spaces that no element covers; made on request by [PsiFile.findElementAt]. */
class PsiWhiteSpace(startOffset: Int, endOffset: Int) : LeafPsiElement(startOffset, endOffset)

/** Marks elements that may hold fragments of another language. */
interface PsiLanguageInjectionHost

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

class FileViewProvider(val project: Project, val virtualFile: VirtualFile)

abstract class PsiFile(val viewProvider: FileViewProvider) : PsiElement(0, 0) {
  abstract val language: Language
  override val project: Project get() = viewProvider.project
  val virtualFile: VirtualFile get() = viewProvider.virtualFile
  val name: String get() = virtualFile.name
  val document: Document = FileDocumentManager.getDocument(virtualFile)
  var modificationStamp: Long = 0
    private set
  internal val cachedValues = HashMap<Any, Pair<Long, Any?>>()
  private var parsed = false

  init {
    myFile = this
    document.listeners.add { start, oldEnd, newLength -> reparse(start, oldEnd, newLength) }
  }

  override val containingFile: PsiFile get() = this
  override val text: String get() = document.text
  override val isValid: Boolean get() = virtualFile.isValid
  override val children: Array<PsiElement> get() = ensureParsed().myChildren.toTypedArray()
  override val parent: PsiElement? get() = null

  /** The top-level elements of [text], with ranges and children set. */
  protected abstract fun parse(text: String): List<PsiElement>

  fun clearCaches() = synchronized(cachedValues) { cachedValues.clear() }

  @Synchronized
  private fun ensureParsed(): PsiFile {
    if (!parsed) {
      parsed = true
      myChildren = parse(text).map { adopt(it, this, HashMap()) }
      endOffset = text.length
    }
    return this
  }

  @Synchronized
  private fun reparse(start: Int, oldEnd: Int, newLength: Int) {
    modificationStamp++
    if (!parsed) return
    val delta = newLength - (oldEnd - start)
    val old = HashMap<Pair<Class<*>, Int>, PsiElement>()
    fun collect(element: PsiElement) {
      for (child in element.myChildren) {
        val s = child.startOffset
        val moved = if (s < start) s else if (s >= oldEnd) s + delta else -1
        if (moved >= 0) old.putIfAbsent(child.javaClass to moved, child)
        child.valid = false
        collect(child)
      }
    }
    collect(this)
    myChildren = parse(text).map { adopt(it, this, old) }
    endOffset = text.length
  }

  private fun adopt(fresh: PsiElement, parent: PsiElement, old: HashMap<Pair<Class<*>, Int>, PsiElement>): PsiElement {
    val element = old.remove(fresh.javaClass to fresh.startOffset)?.also {
      it.startOffset = fresh.startOffset
      it.endOffset = fresh.endOffset
    } ?: fresh
    element.valid = true
    element.myParent = parent
    element.myFile = this
    element.myChildren = fresh.myChildren.map { adopt(it, element, old) }
    return element
  }

  /** The leaf at [offset]; where no leaf covers it, a leaf made for the run of spaces (or other text) of its line. */
  @Synchronized
  fun findElementAt(offset: Int): PsiElement? {
    ensureParsed()
    val t = text
    if (offset < 0 || offset >= t.length) return null
    var element: PsiElement = this
    while (true) element = element.myChildren.firstOrNull { offset >= it.startOffset && offset < it.endOffset } ?: break
    if (element !== this && element.myChildren.isEmpty()) return element
    val from = element.myChildren.filter { it.endOffset <= offset }.maxOfOrNull { it.endOffset } ?: element.startOffset
    val to = element.myChildren.filter { it.startOffset > offset }.minOfOrNull { it.startOffset } ?: element.endOffset
    val space = t[offset] == ' ' || t[offset] == '\t'
    fun same(i: Int) = t[i] != '\n' && (t[i] == ' ' || t[i] == '\t') == space
    var s = offset
    var e = offset + 1
    if (t[offset] != '\n') {
      while (s > from && same(s - 1)) s--
      while (e < minOf(to, t.length) && same(e)) e++
    }
    val leaf = if (space) PsiWhiteSpace(s, e) else LeafPsiElement(s, e)
    return leaf.also { it.myParent = element; it.myFile = this }
  }

  override fun toString() = "${javaClass.simpleName}(${virtualFile.name})"
}

/** The PSI files of a project: one per virtual file, in sync with the file's document. */
class PsiManager(private val project: Project) {
  private val files = HashMap<VirtualFile, PsiFile>()

  @Synchronized
  fun findFile(file: VirtualFile): PsiFile? {
    if (!file.isValid || file.isDirectory) return null
    FileDocumentManager.getDocument(file)
    return files.getOrPut(file) { createFile(project, file) ?: return null }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)

    /** A PSI file for [file] in its language: YAML by the file's extension, else the language's registered parser. */
    fun createFile(project: Project, file: VirtualFile, language: Language? = (file as? LightVirtualFile)?.language): PsiFile? {
      val viewProvider = FileViewProvider(project, file)
      if (language == YAMLLanguage.INSTANCE || language == null && file.name.substringAfterLast('.') in setOf("yml", "yaml")) {
        return YAMLFile(viewProvider)
      }
      return Plugin.extensions("lang.parserDefinition").firstOrNull { it["language"] == language?.id }?.let {
        (Class.forName(it["implementationClass"]).getDeclaredConstructor().newInstance() as ParserDefinition).createFile(viewProvider)
      }
    }
  }
}

class SmartPsiElementPointer<E : PsiElement>(private val target: E) : Pointer<E> {
  val element: E? get() = target.takeIf { it.isValid }
  override fun dereference(): E? = element
}

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> = SmartPsiElementPointer(this)

/** The elements of a tree in pre-order, the root first. */
class SyntaxTraverser private constructor(private val root: PsiElement?) : Iterable<PsiElement> {
  override fun iterator(): Iterator<PsiElement> = sequence {
    val stack = ArrayDeque(listOfNotNull(root))
    while (stack.isNotEmpty()) {
      val element = stack.removeLast()
      yield(element)
      element.children.reversed().forEach { stack.addLast(it) }
    }
  }.iterator()

  companion object {
    @JvmStatic fun psiTraverser(root: PsiElement?) = SyntaxTraverser(root)
  }
}
