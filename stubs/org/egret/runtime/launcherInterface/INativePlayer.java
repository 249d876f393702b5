/* Stand-in for the Egret native runtime player interface (org.egret.runtime.launcherInterface):
   only the callback type used to talk between the page and Java. */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
