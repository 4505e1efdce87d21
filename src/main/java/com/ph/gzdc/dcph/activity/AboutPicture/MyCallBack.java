/*
 * A single no-argument action that BaseActivity runs once permissions allow it.
 */
package com.ph.gzdc.dcph.activity.AboutPicture;

public interface MyCallBack {
    void callback();
}
