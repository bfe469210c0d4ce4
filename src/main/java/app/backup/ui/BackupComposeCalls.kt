/*
 * Plain Kotlin wrappers let Java composables draw an icon and a text; each forwards only its
 * listed arguments and, like any composable, must be called from composition.
 */
package app.backup.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/*
 * material3 Icon and Text for the Java composables of this package: their JVM names hold a "-",
 * which Java can't call. Every other argument keeps its default.
 */

@Composable
fun BackupIcon(imageVector: ImageVector, contentDescription: String?) = Icon(imageVector, contentDescription)

@Composable
fun BackupText(text: String) = Text(text)
