/*
 * Checks that once the toast hook is set up through initZygote, a plain Toast.makeText call
 * returns a toast built from the hook's own layout. That toast must show the message, the app's
 * label, the chosen font colour and the chosen panel background. The hook reads the preferences
 * written here when initZygote runs, so initZygote must be called before makeText.
 */
package com.nortetia.flyme.hook.system;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastHookTest {
    /**
     * This is Robolectric's application context. Its ApplicationInfo is edited in place below, so
     * the label fields stay changed for the rest of this test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void makeTextBuildsTheChosenStyleEvenForAnAppWithoutLabelResource() throws Throwable {
        // An app whose label is plain text, not a resource.
        context.getApplicationInfo().labelRes = 0;
        // With labelRes at zero, the name view can only get its text from nonLocalizedLabel.
        context.getApplicationInfo().nonLocalizedLabel = "Demo";
        new ToastHook().initZygote(null, write(defaultPrefs(), ConstUtils.APP_TOAST_OPEN, true,
                ConstUtils.APP_TOAST_STYLE, "toast_style_larger_icon",
                ConstUtils.APP_TOAST_BACKGROUND_TYPE, "1", ConstUtils.APP_TOAST_BACKGROUND_COLOR, "#ff112233",
                ConstUtils.APP_TOAST_FONT_COLOR_TYPE, "#ff00ff00"), context.getResources());

        // makeText is static, so the receiver passed to call is null. The arguments follow the
        // makeText(Context, CharSequence, int) signature looked up on Toast.
        Toast toast = (Toast) call(Toast.class.getMethod("makeText", Context.class, CharSequence.class, int.class),
                null, context, "hello", Toast.LENGTH_LONG);

        View view = toast.getView();
        assertEquals("hello", ((TextView) view.findViewById(R.id.message)).getText().toString());
        TextView name = view.findViewById(R.id.app_name);
        assertEquals("Demo", name.getText().toString());
        // The name text must carry the same ARGB int as the APP_TOAST_FONT_COLOR_TYPE value
        // #ff00ff00 written above.
        assertEquals(0xff00ff00, name.getCurrentTextColor());
        // Background type "1" with colour #ff112233 must leave a plain ColorDrawable of that
        // colour on the panel. The cast throws if the panel holds any other kind of drawable.
        assertEquals(0xff112233, ((ColorDrawable) view.findViewById(R.id.toast_panel).getBackground()).getColor());
    }
}
