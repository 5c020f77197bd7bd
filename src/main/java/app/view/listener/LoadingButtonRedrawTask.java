/*
 * Runnable that only invalidates the held LoadingButton, so each run schedules one redraw of the
 * button.
 */
package app.view.listener;

import com.dalraria.view.LoadingButton;

/**
 * 触发 LoadingButton 重绘的任务
 */
public class LoadingButtonRedrawTask implements Runnable {

    public final LoadingButton button;

    public LoadingButtonRedrawTask(LoadingButton button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.invalidate();
    }
}
