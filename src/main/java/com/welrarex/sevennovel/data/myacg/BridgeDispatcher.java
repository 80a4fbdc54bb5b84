package com.welrarex.sevennovel.data.myacg;

import unnamed.KeyValuePair;
import unnamed.ActivationSource;

public final class BridgeDispatcher implements ActivationSource {
    public final int kind;
    public BridgeDispatcher(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object apply(Object bridgeResult) {
        // Kind 0 expects a KeyValuePair; every other kind expects a Byte, else ClassCastException.
        switch (kind) {
            case 0:
                return MyAcgEngine.Bridge.formatKeyValue((KeyValuePair) bridgeResult);
        }
        return MyAcgEngine.Bridge.formatHexByte(((Byte) bridgeResult).byteValue());
    }
}
