/*
 * Accessibility service that reacts to user interaction: clicks, long clicks, text changes,
 * scrolls and touch start or end each call AdService.start with argument 1, and every other event
 * type is ignored.
 */
package digital.advision;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class AdvisionAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Any user interaction makes sure the service is running
        final int eventType = event.getEventType();
        if(eventType == AccessibilityEvent.TYPE_VIEW_CLICKED ||
                eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED ||
                eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ||
                eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED ||
                eventType == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START ||
                eventType == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END) {
            AdService.start(this, 1);
        }
    }

    /**
     * No feedback is produced, so there is nothing to interrupt.
     */
    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }
}
