/*
 * An AppError created with the fixed string "connection_error".
 */
package jp.calvanor.photolibrary.model.etc;

import jp.calvanor.photolibrary.controller.etc.AppError;

public class ConnectionError extends AppError {
    public ConnectionError() {
        super("connection_error");
    }
}
