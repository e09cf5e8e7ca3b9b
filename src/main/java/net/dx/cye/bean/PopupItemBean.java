package net.dx.cye.bean;

/**
 * 共享列表弹出窗口中的一项（HomePageHelper.createPopupWindow按项数决定窗口高度）
 */
public class PopupItemBean {
}
