package dalravex.bankcard;

/**
 * 折叠屏的自定义扫描页事件：同 ViewEvent，另在扫描页尺寸变化时回调 refresh
 */
public interface ViewEventFold extends ViewEvent {

    /**
     * 扫描页（展开或折叠后）的新尺寸
     */
    void refresh(int width, int height);
}
