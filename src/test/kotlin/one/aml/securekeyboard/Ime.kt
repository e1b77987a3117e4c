package one.aml.securekeyboard

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helper: the keyboard service shown over a real text field, driven by real touches. */
class Ime(val service: AmlSecureKeyboardImeService, val host: Activity, val edit: EditText, val view: View, val info: EditorInfo) {

    val text: String get() = edit.text.toString()

    fun nodes(): List<SemanticsNode> = semanticsNodes(view)

    /**
     * An exact label wins. The case-insensitive pass is only a fallback, so "e" still finds a key
     * labelled "E". The error lists every label present.
     */
    fun node(label: String): SemanticsNode =
        nodes().firstOrNull { label in it.labels() }
            ?: nodes().firstOrNull { n -> n.labels().any { it.equals(label, ignoreCase = true) } }
            ?: error("no key '$label' in ${nodes().flatMap { it.labels() }}")

    fun has(label: String) = nodes().any { label in it.labels() }

    /** Shown again for the same field, as the system does on each show. */
    fun reshow() {
        service.onStartInputView(info, true)
        idle(50)
    }

    /** The system moves the shown keyboard to a new field B: this view finishes, B's input starts and shows. */
    fun moveTo(inputType: Int = InputType.TYPE_CLASS_TEXT): Ime {
        // Index 1 puts B right after the first field, ahead of the keyboard view that show()
        // appended.
        val other = EditText(host).apply { this.inputType = inputType }
        (edit.parent as ViewGroup).addView(other, 1)
        other.requestFocus()
        val otherInfo = EditorInfo()
        val connection = other.onCreateInputConnection(otherInfo)
        // The old view finishes before B's input starts, as the system does. The same input view
        // is kept and wrapped in the returned Ime.
        service.onFinishInputView(true)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, otherInfo)
        service.onStartInputView(otherInfo, false)
        idle(50)
        return Ime(service, host, other, view, otherInfo)
    }

    fun down(label: String) = touch(node(label), MotionEvent.ACTION_DOWN)

    fun up(label: String) = touch(node(label), MotionEvent.ACTION_UP)

    fun tap(label: String) {
        down(label)
        up(label)
    }

    fun type(keys: String) = keys.forEach { tap(if (it == ' ') "Space" else it.toString()) }

    /** Compose times a long press on a real-time delay, so the hold waits in real time too. */
    fun longPress(label: String, holdMs: Long = 700) {
        val n = node(label)
        touch(n, MotionEvent.ACTION_DOWN)
        val end = System.nanoTime() + holdMs * 1_000_000
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            idle(10)
        }
        touch(n, MotionEvent.ACTION_UP)
    }

    /** Down on a key, moves by [dx] px in [steps], then up: a drag as a finger makes it. */
    fun drag(label: String, dx: Float, steps: Int = 6) {
        // With the default 6 steps and dx = -90, each MOVE shifts 15 px left; the UP lands exactly
        // at c.x + dx.
        val n = node(label)
        val c = n.boundsInRoot.center
        touchAt(c.x, c.y, MotionEvent.ACTION_DOWN)
        for (i in 1..steps) touchAt(c.x + dx * i / steps, c.y, MotionEvent.ACTION_MOVE)
        touchAt(c.x + dx, c.y, MotionEvent.ACTION_UP)
    }

    /**
     * Set on DOWN and reused for MOVE and UP, so every event of one gesture shares a down time and
     * reads as one touch stream.
     */
    private var downTime = 0L

    private fun touch(n: SemanticsNode, action: Int) {
        val c = n.boundsInRoot.center
        touchAt(c.x, c.y, action)
    }

    private fun touchAt(x: Float, y: Float, action: Int) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        // The event is recycled right after dispatch, so nothing may keep it. idle(20) then lets
        // work posted by the touch run.
        val ev = MotionEvent.obtain(downTime, now, action, x, y, 0)
        (composeRoot(view) as View).dispatchTouchEvent(ev)
        ev.recycle()
        idle(20)
    }

    companion object {
        fun idle(ms: Long = 0) {
            // With ms > 0 the looper clock advances by ms and runs tasks due in that window; with
            // 0, only tasks already due run.
            val looper = shadowOf(Looper.getMainLooper())
            if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
        }

        /** The service created, bound and started over an EditText, as the system does, with its input view under the field. */
        fun show(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0, text: String = "", checkDue: Boolean = false): Ime {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            val edit = EditText(host)
            edit.inputType = inputType
            edit.imeOptions = imeOptions
            edit.setText(text)
            // The cursor goes to the end so typed keys append to any initial text.
            edit.setSelection(text.length)
            val root = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
            root.addView(edit, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            host.setContentView(root)
            edit.requestFocus()
            if (!checkDue) {
                // A check just ran, so no background check replaces the keyboard's content mid-test.
                host.getSharedPreferences("aml_secure_keyboard_update", Context.MODE_PRIVATE).edit()
                    .putLong("last_check_ms", System.currentTimeMillis()).commit()
            }
            val service = Robolectric.buildService(AmlSecureKeyboardImeService::class.java).create().get()
            val info = EditorInfo()
            val connection = edit.onCreateInputConnection(info)
            val impl = service.onCreateInputMethodInterface() as InputMethod
            impl.bindInput(InputBinding(connection, null, 0, 0))
            impl.startInput(connection, info)
            // Input is bound and started before the input view is created. The owners are set on
            // the decor before the view is attached, since a Compose view needs them once it is
            // attached.
            val view = service.onCreateInputView()
            // The host window stands in for the IME window, whose decor the service makes its owners.
            host.window.decorView.setViewTreeLifecycleOwner(service)
            host.window.decorView.setViewTreeViewModelStoreOwner(service)
            host.window.decorView.setViewTreeSavedStateRegistryOwner(service)
            root.addView(view)
            service.onStartInputView(info, false)
            idle(50)
            return Ime(service, host, edit, view, info)
        }

        fun semanticsNodes(root: View): List<SemanticsNode> {
            val out = mutableListOf<SemanticsNode>()
            // Pre-order: the root comes first and each node precedes its children.
            fun walk(n: SemanticsNode) {
                out += n
                n.children.forEach(::walk)
            }
            walk(composeRoot(root).semanticsOwner.rootSemanticsNode)
            return out
        }

        fun composeRoot(v: View): ViewRootForTest {
            if (v is ViewRootForTest) return v
            // runCatching swallows the error from a subtree with no Compose root, so the search
            // goes on. The return inside it leaves with the first root found, depth first.
            if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return composeRoot(v.getChildAt(i)) }
            error("no Compose root under $v")
        }

        /**
         * Text values come before content descriptions; a node with neither yields an empty list.
         */
        fun SemanticsNode.labels(): List<String> =
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }
}
