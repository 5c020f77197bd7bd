package app.model;

/**
 * Three load phases with no payload; no other state is defined.
 */
public enum LoadState {

    /**
     * 表示加载状态的枚举类型
     */

    /**
     * 正在加载
     */
    Loading,

    /**
     * 加载成功
     */
    LoadSuccess,

    /**
     * 加载失败
     */
     LoadFailure;
}
