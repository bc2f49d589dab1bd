// Stand-in for the rm report engine's entry point: its trial watermark.
package com.garvozo.rm.base;

import com.garvozo.rm.shape.RMPage;

public final class ReportMill {
    private ReportMill() {
    }

    /**
     * Puts the line TRIAL at the top of the page.
     */
    public static void addWatermark(RMPage page) {
        page.setText("TRIAL\n" + page.getText());
    }
}
