package com.welrarex.sevennovel.data.myacg;

import kotlin.jvm.functions.Function1;
import okhttp3.Cookie;

public final class BridgeDispatcher implements Function1 {
    public final int kind;
    public BridgeDispatcher(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object invoke(Object bridgeResult) {
        // Kind 0 expects a Cookie; every other kind expects a Byte, else ClassCastException.
        switch (kind) {
            case 0:
                return Bridge.formatKeyValue((Cookie) bridgeResult);
        }
        return Bridge.formatHexByte(((Byte) bridgeResult).byteValue());
    }
}
