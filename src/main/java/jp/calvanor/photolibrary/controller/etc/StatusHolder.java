/*
 * A plain mutable pair of a status message and an enabled flag, with no validation; the message is
 * null and the flag false until set.
 */
package jp.calvanor.photolibrary.controller.etc;

public class StatusHolder {
    private String message;
    private boolean enabled;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMessage() {
        return message;
    }
}
