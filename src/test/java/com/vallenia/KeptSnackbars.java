package com.vallenia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The support library's SnackbarManager holds a bar queued behind a showing one only weakly, so a
 * garbage collection while the first bar slides out drops the second. This keeps every bar that the
 * app shows until the next test, so that a test's timing no longer depends on when the JVM collects.
 */
@Implements(className = "android.support.design.widget.BaseTransientBottomBar", isInAndroidSdk = false)
public class KeptSnackbars {
    static final List<Object> kept = new ArrayList<>();

    @RealObject
    private Object bar;

    @Implementation
    protected void show() {
        kept.add(bar);
        reflector(BarReflector.class, bar).show();
    }

    @ForType(className = "android.support.design.widget.BaseTransientBottomBar")
    interface BarReflector {
        @Direct
        void show();
    }
}
