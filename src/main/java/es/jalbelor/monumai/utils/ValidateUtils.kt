/*
 * Checks Material text fields and shows or clears their error messages. The three public required
 * overloads all pass the required_field string to the private required, and the two shorter equals
 * overloads pass no_matching_text to the full one. When a TextInputLayout is given, the error goes
 * on the layout; otherwise it goes on the edit text itself. A passing check clears any earlier
 * error, so calling it again after each edit keeps the message current.
 */
package es.jalbelor.monumai.utils

import android.util.Patterns
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import es.jalbelor.monumai.R

object ValidateUtils
{
    private fun required(field: TextInputEditText, message: String, toValidate: Boolean, fieldInputLayout: TextInputLayout? = null): Boolean
    {
        // With toValidate false, the check is skipped and reports valid without touching any
        // existing error.
        if (!toValidate)
            return true

        // Text is trimmed first, so whitespace-only input such as "   " counts as empty and fails.
        // Null text fails too, because isNullOrEmpty is true for null.
        var valid = !(field.text?.trim().isNullOrEmpty())
        Util.print("Validation done for ${field.text} and did $valid")
        if (!valid)
        {
            if (fieldInputLayout != null)
            {
                fieldInputLayout.isErrorEnabled = true
                fieldInputLayout.error = message
                fieldInputLayout.refreshDrawableState()
            }
            else
            {
                field.error = message
                field.refreshDrawableState()
            }
        }
        else
        {
            if (fieldInputLayout != null)
            {
                // Clearing only nulls the message; isErrorEnabled stays as it was.
                fieldInputLayout.error = null
                fieldInputLayout.refreshDrawableState()
            }
            else
            {
                field.error = null
                field.refreshDrawableState()
            }
        }
        return valid
    }

    fun required(field: TextInputEditText): Boolean
    {
        // No layout is passed here, so any error is shown on the edit text itself.
        return required(field, field.context.getString(R.string.required_field), true)
    }

    fun required(field: TextInputEditText, fieldInputLayout: TextInputLayout): Boolean
    {
        return required(field, field.context.getString(R.string.required_field), true, fieldInputLayout)
    }

    fun required(field: TextInputEditText, validate: Boolean): Boolean
    {
        return required(field, field.context.getString(R.string.required_field), validate)
    }

    // Comparison is exact and untrimmed, so "abc" and "abc " differ; the error is set on fieldB
    // and cleared from it again on success.
    fun equals(fieldA: TextInputEditText, fieldB: TextInputEditText, message: String, validate: Boolean): Boolean
    {
        if (!validate)
            return true

        // A null editable becomes the string "null" through toString, so two fields with null text
        // compare equal.
        val valid = fieldA.text.toString() == fieldB.text.toString()
        Util.print("Validation done for $fieldA.text == $fieldB.text and did $validate.toString()")
        if (!valid)
        {
            fieldB.error = message
        }
        else
        {
            fieldB.error = null
        }
        return valid
    }

    fun equals(fieldA: TextInputEditText, fieldB: TextInputEditText): Boolean
    {
        return equals(fieldA, fieldB, fieldA.context.getString(R.string.no_matching_text), true)
    }

    fun equals(fieldA: TextInputEditText, fieldB: TextInputEditText, validate: Boolean): Boolean
    {
        return equals(fieldA, fieldB, fieldA.context.getString(R.string.no_matching_text), validate)
    }

    fun isEmail(field: TextInputEditText, fieldInputLayout: TextInputLayout? = null): Boolean
    {
        // Trimmed empty text returns false straight away. No error is set or cleared, so an old
        // email error stays on screen.
        if (field.text?.trim().toString().isNotEmpty())
        {
            val result = Patterns.EMAIL_ADDRESS.matcher(field.text?.trim().toString()).matches()
            if (!result)
            {
                if (fieldInputLayout != null)
                {
                    fieldInputLayout.isErrorEnabled = true
                    fieldInputLayout.error = field.context.getString(R.string.error_email)
                    fieldInputLayout.refreshDrawableState()
                }
                else
                {
                    field.error = field.context.getString(R.string.error_email)
                    field.refreshDrawableState()
                }
            }
            else
            {
                if (fieldInputLayout != null)
                {
                    fieldInputLayout.error = null
                    fieldInputLayout.refreshDrawableState()
                }
                else
                {
                    field.error = null
                    field.refreshDrawableState()
                }
            }
            return result
        }
        return false
    }
}
