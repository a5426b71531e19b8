/*
 * Polls the file held in ConfigLoader.configFile every five seconds and calls
 * ConfigLoader.loadFile when its modification time differs from the last one seen. The static
 * field is read again on each pass, so pointing it at another file takes effect without a restart.
 * An interrupt or a SecurityException ends the loop; other exceptions are logged and polling goes
 * on.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Resolver;

import java.io.File;

/**
 * A task which watches a config file and reloads it.
 *
 * A Runnable which monitors the config file for changes, reloading it
 * when it changes on disk.
 */
final class FileWatchTask implements Runnable {
    @Override
    public void run() {
        // The baseline is taken before the first sleep so that a file that has not changed is not
        // reloaded on the first pass.
        long lastMod = 0;
        File file = ConfigLoader.configFile;
        if (file != null && file.exists()) {
            lastMod = file.lastModified();
        }
        while (true) {
            try {
                Thread.sleep(5000);
                if (ConfigLoader.configFile == null) {
                    continue;
                } else {
                    // A missing file counts as time 0, so deleting it only updates lastMod, and
                    // recreating it later differs from 0 and triggers a reload.
                    long nextMod = 0;
                    boolean exists = ConfigLoader.configFile.exists();
                    if (exists) {
                        nextMod = ConfigLoader.configFile.lastModified();
                    }
                    if (nextMod != lastMod) {
                        if (exists) {
                            Log.logMessage(Messages.decodeString(""));
                            ConfigLoader.loadFile(ConfigLoader.configFile);
                        }
                        lastMod = nextMod;
                    }
                }
            } catch (InterruptedException ex) {
                break;
            } catch (SecurityException ex) {
                Log.logNotice(Resolver.lookupName("") + ex.getMessage());
                break;
            } catch (Exception ex) {
                Log.logInfo(Messages.decodeString("") + ex.getMessage());
            }
        }
    }
}
