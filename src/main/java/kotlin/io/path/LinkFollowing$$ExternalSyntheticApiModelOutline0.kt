package kotlin.io.path

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout
import java.nio.file.FileSystemException

/**
 * Each wrapper makes a single call to a method that older Android releases may lack, keeping that
 * reference out of its callers. Callers check the API level first, because invoking a wrapper
 * where the method is absent throws NoSuchMethodError.
 */
class `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    companion object {
        // Wrappers for simple calls to new APIs.
        @JvmStatic fun m(): ResourcesLoader { return ResourcesLoader() }
        @JvmStatic fun m(layout: TextInputLayout): AutofillId { return layout.getAutofillId() }
        /**
         * The single-argument constructor treats this string as the file, so getFile() returns it
         * and getReason() is null.
         */
        @JvmStatic fun m(message: String): FileSystemException { return FileSystemException(message) }
        @JvmStatic fun m_2() {}
        @JvmStatic fun m(bar: BottomAppBar, color: Int) { bar.setOutlineSpotShadowColor(color) }
        @JvmStatic fun m(view: NavigationBarItemView, enabled: Boolean) { view.setDefaultFocusHighlightEnabled(enabled) }
        @JvmStatic fun m(bar: SearchBar, offsetLeft: Float, offsetTop: Float, offsetRight: Float, offsetBottom: Float) { bar.setHandwritingBoundsOffsets(offsetLeft, offsetTop, offsetRight, offsetBottom) }
        @JvmStatic fun m(bar: SearchBar, callback: Runnable) { bar.setHandwritingDelegatorCallback(callback) }
        @JvmStatic fun m(layout: TextInputLayout, structure: ViewStructure, flags: Int) { layout.onProvideAutofillStructure(structure, flags) }
        @JvmStatic fun `m$1`() {}
        @JvmStatic fun `m$1`(layout: TextInputLayout, structure: ViewStructure, flags: Int) { layout.onProvideAutofillVirtualStructure(structure, flags) }
    }
}
