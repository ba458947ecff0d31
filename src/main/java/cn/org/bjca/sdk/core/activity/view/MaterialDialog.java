package cn.org.bjca.sdk.core.activity.view;

/**
 * 对话框 (the sign screens hold a field of this type; no dialog is shown through it)
 */
public class MaterialDialog {
}
