// Stand-in for the uni-app runtime's module base class (a host program that no registry serves):
// only what the plug-in's modules use. The host sets mUniSDKInstance before it calls a module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
