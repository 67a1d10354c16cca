/*
 * Static one-line helpers that each build a single Android platform object from their arguments,
 * or assign one field, so callers reach these constructors and that field through these methods
 * rather than naming them directly. The methods keep no state and need no call order, and the
 * empty void methods do nothing when called.
 */
package com.google.common.base;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;
import android.os.Binder;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The int is the focus-gain type passed to the builder unchanged.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static /* synthetic */ Binder m(String str) {
        return new Binder(str);
    }

    public static /* synthetic */ AccessibilityNodeInfo.Selection m(AccessibilityNodeInfo.SelectionPosition selectionPosition, AccessibilityNodeInfo.SelectionPosition selectionPosition2) {
        return new AccessibilityNodeInfo.Selection(selectionPosition, selectionPosition2);
    }

    public static /* synthetic */ AccessibilityNodeInfo.SelectionPosition m(View view, int i) {
        return new AccessibilityNodeInfo.SelectionPosition(view, i);
    }

    /**
     * Takes one more int than the overload above; like every SelectionPosition helper here, it
     * only forwards its arguments to the constructor.
     */
    public static /* synthetic */ AccessibilityNodeInfo.SelectionPosition m(View view, int i, int i2) {
        return new AccessibilityNodeInfo.SelectionPosition(view, i, i2);
    }

    public static /* synthetic */ AccessibilityNodeInfo.SelectionPosition m(AccessibilityNodeInfo accessibilityNodeInfo, int i) {
        return new AccessibilityNodeInfo.SelectionPosition(accessibilityNodeInfo, i);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * A delegate-last loader looks in its own path before asking the given parent.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * The body is empty, so calling this, m$1, m$2 or m$3 has no effect.
     */
    public static /* synthetic */ void m() {
    }

    /**
     * Stores the given array reference as the editor's contentMimeTypes, replacing any earlier
     * value; a null array is stored as is.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
