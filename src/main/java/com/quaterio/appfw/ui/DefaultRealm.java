/*
 * Installs itself as the default databinding realm on construction, counts every thread as
 * current, runs sync work inline on the caller and rejects async work.
 */
package com.quaterio.appfw.ui;

import org.eclipse.core.databinding.observable.Realm;

public class DefaultRealm extends Realm {

    private Realm previousRealm;

    public DefaultRealm() {
        previousRealm = setDefault(this);
    }

    @Override
    public boolean isCurrent() {
        return true;
    }

    @Override
    protected void syncExec(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void asyncExec(Runnable runnable) {
        throw new UnsupportedOperationException("asyncExec is unsupported");
    }

    public void dispose() {
        // Restores the prior realm only while this one is still the default, so a realm set later
        // is not displaced.
        if (getDefault() == this) {
            setDefault(previousRealm);
        }
    }
}
