package app.callback;

/**
 * 异步接口回调的基础类。
 */
public interface BaseCallback {
}
