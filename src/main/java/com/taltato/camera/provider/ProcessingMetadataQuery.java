package com.taltato.camera.provider;

/** Values of the "processing" query of SpecialTypeProvider. */
public final class ProcessingMetadataQuery {

    private ProcessingMetadataQuery() {
    }

    public enum ProgressStatus {
        /** Processing, with no known percentage. */
        INDETERMINATE(1);

        private final int mIdentifier;

        ProgressStatus(int identifier) {
            mIdentifier = identifier;
        }

        public int getIdentifier() {
            return mIdentifier;
        }
    }
}
