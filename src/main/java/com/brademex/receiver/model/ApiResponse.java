/*
 * Reply body with a numeric error code and message; a new instance means success, code 0 with
 * message "success", until a setter changes it.
 */
package com.brademex.receiver.model;

public class ApiResponse
{
    private int error_code = 0;

    private String error_msg = "success";

    public int getError_code()
    {
        return error_code;
    }

    public void setError_code(int error_code)
    {
        this.error_code = error_code;
    }

    public String getError_msg()
    {
        return error_msg;
    }

    public void setError_msg(String error_msg)
    {
        this.error_msg = error_msg;
    }
}
