/*
 * Per-resource log and allow switches for clipboard, drag-drop, print, file saving, external apps,
 * paste and upload. Lombok gives every field a setter, but getters only to the fields that
 * PolicyChecker and Connection read.
 */
package com.garnozo.flamingo.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The infoControl flags of a policy resource.
 */
@Setter
public final class FeatureFlags implements Serializable {
    /**
     * All switches start false, so flags that nothing has set allow nothing and log nothing.
     */
    @Getter private boolean logCopyToClipboard;
    private boolean logDragDrop;
    private boolean logPrint;
    private boolean logSaveToEncryptedFile;
    @Getter private boolean logSaveToNonEncryptedFile;
    private boolean logSendToExternalApp;
    @Getter private boolean logPaste;
    private boolean logUpload;
    @Getter private boolean allowCopyToClipboard;
    private boolean allowDragDrop;
    private boolean allowPrint;
    private boolean allowSaveToEncryptedFile;
    @Getter private boolean allowSaveToNonEncryptedFile;
    private boolean allowSendToExternalApp;
    @Getter private boolean allowPaste;
    private boolean allowUpload;
}
