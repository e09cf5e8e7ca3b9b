/*
 * Drives a simulated progress value: the constructor schedules a ProgressTicker that raises
 * progress by one every 100 ms toward target, and setProgressStage moves both values on to the
 * next stage.
 */
package net.dx.cye.homepage;

import android.os.Handler;

public class ProgressCounter {
    Handler handler = new Handler();
    Runnable ticker = new ProgressTicker(this);
    int target;
    int progress;
    private CreateShareDialog csh;

    public ProgressCounter(CreateShareDialog csh) {
        this.csh = csh;
        handler.postDelayed(ticker, 100);
    }

    public void notifyListener(boolean errorType) {
        csh.setSelected(errorType);
    }

    /**
     * Stages chain 0→10→67→70→99; for example, stage 10 sets target 67 and progress 10, so the
     * ticker climbs to 67 in about 5.7 s. Any other stage only sets progress.
     */
    public void setProgressStage(int stage) {
        // 每个阶段设定计时器递增到的下一个目标值
        if (stage == 0) {
            target = 10;
        } else if (stage == 10) {
            target = 67;
        } else if (stage == 67) {
            target = 70;
        } else if (stage == 70) {
            target = 99;
        }
        progress = stage;
    }

    public int getTarget() {
        return target;
    }

}
