/*
 * Abstract TabActivity base that adds no code and leaves the EventSink methods to subclasses.
 */
package net.dx.cye.transmission.custom;

import android.app.TabActivity;

public abstract class JBaseTabActivity extends TabActivity implements EventSink {
}
