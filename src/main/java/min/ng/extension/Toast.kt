/*
 * Shows a short toast with the given message.
 */
package min.ng.extension

import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
