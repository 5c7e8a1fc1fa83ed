// Stand-in for the platform's buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
