// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler.StaplerFactory). The engine is licensed:
// no licence key is known here, so initialize refuses every key and the engine never leaves its uninitialised state.
package com.symantec.starmobile.stapler;

import android.content.Context;

import java.io.File;
import java.util.List;

public final class StaplerFactory {
    private StaplerFactory() {
    }

    public static IStapler createStapler(Context context) throws StaplerException {
        if (context == null) {
            throw new StaplerException("context must not be null");
        }
        return new Stapler();
    }

    private static final class Stapler implements IStapler {
        @Override
        public void initialize(String libraryDir, String licenseKey) throws StaplerException {
            throw new StaplerException("Licence key rejected: " + licenseKey);
        }

        private StaplerException notInitialized() {
            return new StaplerException("Stapler is not initialized");
        }

        @Override
        public List<String> listClassifiers(long flags) throws StaplerException {
            throw notInitialized();
        }

        @Override
        public void enable(String classifierName) throws StaplerException {
            throw notInitialized();
        }

        @Override
        public IClassifier getClassifier(String classifierName) throws StaplerException {
            throw notInitialized();
        }

        @Override
        public Object getSetting(String name) throws StaplerException {
            throw notInitialized();
        }

        @Override
        public void onLiveUpdate(ILiveUpdatePackage updatePackage, File patchFolder) throws StaplerException {
            throw notInitialized();
        }

        @Override
        public void queueJob(IJob job) throws StaplerException {
            throw notInitialized();
        }

        @Override
        public void flushJobs() throws StaplerException {
            throw notInitialized();
        }
    }
}
