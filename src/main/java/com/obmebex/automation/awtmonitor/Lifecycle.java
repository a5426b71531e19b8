package com.obmebex.automation.awtmonitor;

public interface Lifecycle
{
    public void start () throws Exception;

    public void stop ();
}
