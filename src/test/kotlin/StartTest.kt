/*
 * Starts the app against a local backend and walks the window's view tree to check that Record and
 * Account texts are shown. It then draws the decor view to a PNG. The backend is stopped in
 * finally, so a failed assertion does not leave it running.
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.AppTest

/** The start: MainActivity opens on Home with its Record and Account tabs, drawn to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest : AppTest() {
    @Test
    fun opensOnHomeWithRecordAndAccountTabs() {
        val backend = backend.BackendServer.start()
        try {
            start()
            val root = activity.window.decorView
            val texts = mutableListOf<String>()
            fun walk(v: View) {
                // Only shown TextViews count, and the comparison ignores case, so tab labels in
                // capitals still pass.
                if (v is TextView && v.isShown) texts.add(v.text.toString())
                if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            walk(root)
            assertTrue(texts.toString(), texts.any { it.equals("Record", true) } && texts.any { it.equals("Account", true) })
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The screenshot.file system property overrides the default output path.
            File(System.getProperty("screenshot.file", "target/screen.png")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            backend.stop()
        }
    }
}
