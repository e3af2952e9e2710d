/*
 * Sends printer commands over HTTP and wraps each reply. Every public method passes a fixed
 * command name to call. call appends that name to the print storage path from PrinterUrls, sends
 * the Request's parameter map through a new WebApiClient, and builds a PrintApiResponse from the
 * returned text. A Request starts with only a client-id entry, so callers add the command's
 * parameters to params before passing it in. getFunctionVersion is the exception and builds a bare
 * Request itself.
 */
package jp.calvanor.photolibrary.controller.printapi;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.calvanor.photolibrary.PrinterUrls;
import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.command.WebApiClient;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.model.print.PrintApiResponse;

public class PrintApi {
    /**
     * Holds the fields passed unchanged to WebApiClient.sendHttpRequest; the map is public and
     * mutable so callers can add entries after construction.
     */
    public static class Request {
        public Map<String, String> params;

        public Request(Context context) {
            params = new HashMap<>();
            params.put("client-id", CommonUtil.getAppIdentifier(context));
        }
    }

    public static PrintApiResponse getFunctionVersion(Context context)
            throws ApiException {
        return call(context, new Request(context), "get_function_version");
    }

    public static PrintApiResponse getSetting(Context context, Request request)
            throws ApiException {
        return call(context, request, "get_setting");
    }

    public static PrintApiResponse setFile(Context context, Request request)
            throws ApiException {
        return call(context, request, "set_file");
    }

    public static PrintApiResponse startPrint(Context context, Request request)
            throws ApiException {
        return call(context, request, "start_print");
    }

    public static PrintApiResponse cancelPrint(Context context, Request request)
            throws ApiException {
        return call(context, request, "cancel_print");
    }

    public static PrintApiResponse loadAndSetFiles(Context context, Request request)
            throws ApiException {
        return call(context, request, "load_and_set_files");
    }

    public static PrintApiResponse getFilesNum(Context context, Request request)
            throws ApiException {
        return call(context, request, "get_files_num");
    }

    private static PrintApiResponse call(Context context, Request request, String method)
            throws ApiException {
        String path = joinPath(PrinterUrls.getPrintStoragePath(context), method);

        Map<String, String> params = request.params;

        WebApiClient client = new WebApiClient(context);
        String responseStr = client.sendHttpRequest(path, params);

        // Logging happens only after sendHttpRequest returns, so a call that throws ApiException
        // leaves no debug log.
        if (CommonUtil.isDebuggable(context)) {
            Log.d("PrintApi", "request: " + path + "\nparam: " + params.toString());
            Log.d("PrintApi", "response: " + responseStr);
        }

        return new PrintApiResponse(responseStr);
    }

    private static String joinPath(String pathToStorage, String attachedUrl) {
        // Adds a slash only when it is missing, so "base" and "base/" both become
        // "base/get_setting".
        return (pathToStorage.endsWith("/") ? pathToStorage : pathToStorage + "/") + attachedUrl;
    }
}
