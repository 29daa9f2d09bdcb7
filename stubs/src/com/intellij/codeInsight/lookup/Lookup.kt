// Stand-in for the IntelliJ Platform's lookup items.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String
  /**
   * The platform's LookupElement has no priority; here every element reports 0.0 unless a subclass
   * overrides it.
   */
  open val priority: Double get() = 0.0
  abstract val presentation: LookupElementBuilder
  open fun handleInsert(context: InsertionContext) {}
}

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

class LookupElementBuilder private constructor(
  override val lookupString: String,
  val presentableText: String = lookupString,
  val typeText: String? = null,
  val isBold: Boolean = false,
  val isStrikeout: Boolean = false,
  val icon: Icon? = null,
  private val insertHandler: InsertHandler<LookupElement>? = null,
) : LookupElement() {
  /**
   * The platform renders through renderElement; here the builder itself is the presentation.
   */
  override val presentation: LookupElementBuilder get() = this

  private fun copy(presentableText: String = this.presentableText, typeText: String? = this.typeText, bold: Boolean = isBold,
                   strikeout: Boolean = isStrikeout, icon: Icon? = this.icon, insertHandler: InsertHandler<LookupElement>? = this.insertHandler) =
    LookupElementBuilder(lookupString, presentableText, typeText, bold, strikeout, icon, insertHandler)

  fun withIcon(icon: Icon?) = copy(icon = icon)
  fun withTypeText(typeText: String?) = copy(typeText = typeText)
  fun withBoldness(bold: Boolean) = copy(bold = bold)
  fun withPresentableText(presentableText: String) = copy(presentableText = presentableText)
  fun withStrikeoutness(strikeout: Boolean) = copy(strikeout = strikeout)
  fun withInsertHandler(insertHandler: InsertHandler<LookupElement>) = copy(insertHandler = insertHandler)

  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this)
  }

  companion object {
    @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
