/*
 * Builds a dialog with an icon, a title, content text and two buttons, and reports whether the
 * user agreed. setAlertContent makes the given phrases inside the content bold and clickable, and
 * a tap on a phrase opens its URL through an ACTION_VIEW intent. The positive button reports true
 * and the negative button reports false, and both then dismiss the dialog. Cancelling also reports
 * false. Callers should set onUserConfirmResult before the dialog is shown so that no answer is
 * lost.
 */
package com.taltato.common.widgets.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.taltato.common.utils.LogUtils
import com.taltato.common.widgets.R
import com.taltato.common.widgets.databinding.DialogTermsPrivacyBinding

class TermsAndPrivacyAlertDialog @JvmOverloads constructor(
    context: Context,
    themeResId: Int = R.style.LightDialogTheme
) : AlertDialog(context, themeResId) {

    companion object {
        private const val TAG = "TAPADialog"
        private const val NOTHING_URL = "https://www.vendor.example/"

        /**
         * The three link texts are put into the format string, and the same strings are used as
         * lookup keys, so each one is found in the content. All three open NOTHING_URL.
         */
        fun showExample(context: Context) {
            TermsAndPrivacyAlertDialog(context).apply {
                val supperLinkTextTermSupper = context.getString(R.string.example_terms_supper_link_text)
                val supperLinkTextTermService = context.getString(R.string.example_user_agreement_link_text)
                val supperLinkTextPrivacyPolicy = context.getString(R.string.example_privacy_policy_link_text)

                setAlertContent(
                    context.getString(
                        R.string.example_alert_content,
                        supperLinkTextTermSupper,
                        supperLinkTextTermService,
                        supperLinkTextPrivacyPolicy
                    ),
                    supperLinkTextTermSupper to NOTHING_URL,
                    supperLinkTextTermService to NOTHING_URL,
                    supperLinkTextPrivacyPolicy to NOTHING_URL
                )
            }.show()
        }
    }

    /**
     * Inflated with no parent, because AlertDialog attaches the view through setView in init.
     */
    private val binding: DialogTermsPrivacyBinding =
        DialogTermsPrivacyBinding.inflate(LayoutInflater.from(context), null, false)

    /**
     * When this is null, the buttons still dismiss the dialog and the answer is dropped.
     */
    var onUserConfirmResult: ((agree: Boolean) -> Unit)? = null

    init {
        setView(binding.root)

        binding.alertPositive.setOnClickListener {
            onUserConfirm(true)
        }
        binding.alertNegative.setOnClickListener {
            onUserConfirm(false)
        }
    }

    fun setAlertIcon(@DrawableRes iconRes: Int) {
        binding.alertIcon.setImageResource(iconRes)
    }

    fun setAlertIcon(iconDrawable: Drawable) {
        binding.alertIcon.setImageDrawable(iconDrawable)
    }

    fun setAlertTitle(@StringRes titleRes: Int) {
        binding.alertTitle.setText(titleRes)
    }

    fun setAlertTitle(title: String) {
        binding.alertTitle.text = title
    }

    /**
     * Each pair is (phrase to find in content, URL to open). With no pairs the text is set plainly
     * and no link handling is installed.
     */
    fun setAlertContent(
        content: String,
        vararg supperLinkPair: Pair<String, String>
    ) {
        if (supperLinkPair.isEmpty()) {
            binding.alertContent.text = content
        } else {
            val styledText = SpannableStringBuilder(content).apply {
                supperLinkPair.forEach {
                    // Only the first occurrence is linked. For example, in "Read Terms now" the
                    // phrase "Terms" gives start 5 and end 10.
                    val start = content.indexOf(it.first)
                    val end = start + it.first.length
                    // With INCLUSIVE_EXCLUSIVE, text inserted at start joins the span, but text
                    // inserted at end does not.
                    setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(createClickableSpan(it.second), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            binding.alertContent.apply {
                setText(SpannableString.valueOf(styledText))
                // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    private fun createClickableSpan(linkUrl: String): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Failures, such as no app being able to handle the URL, are logged instead of
                // crashing the dialog.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)))
                }.onFailure {
                    LogUtils.e(TAG, "Open $linkUrl failed, ${it.message}")
                }
            }
        }
    }

    fun setAlertPositiveButtonText(@StringRes positiveRes: Int) {
        binding.alertPositive.setText(positiveRes)
    }

    fun setAlertNegativeButtonText(@StringRes negativeRes: Int) {
        binding.alertNegative.setText(negativeRes)
    }

    fun setAlertPositiveButtonText(positive: String) {
        binding.alertPositive.text = positive
    }

    fun setAlertNegativeButtonText(negative: String) {
        binding.alertNegative.text = negative
    }

    private fun onUserConfirm(agree: Boolean) {
        onUserConfirmResult?.invoke(agree)
        // Uses dismiss rather than cancel, so the overridden cancel does not report a second
        // answer.
        dismiss()
    }

    /**
     * Reached through back press or an outside touch. The dialog closes first, and then false is
     * reported.
     */
    override fun cancel() {
        super.cancel()
        onUserConfirmResult?.invoke(false)
    }
}
