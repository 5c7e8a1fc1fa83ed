// Stand-in for the platform's form view.
package kd.bos.form;

public interface IFormView {
    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    IPageCache getPageCache();
}
