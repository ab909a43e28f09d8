/*
 * Gson fills these fields from server JSON, including error bodies parsed by BaseViewModel.
 */
package com.galsario.aluma.extendables;

public class BaseApiResponse {
    public boolean status;
    public int code;
    public ErrorData error_data;

    public class ErrorData {
        public String message;
    }
}
