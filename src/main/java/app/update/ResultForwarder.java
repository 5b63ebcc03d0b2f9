package app.update;

import b5.c_2;

import l6.l;

public final class ResultForwarder implements l {

    public final c_2 result;

    public ResultForwarder(c_2 result) {
        this.result = result;
    }

    @Override
    public final Object a(Object obj) {
        // The callback value must be a Boolean; it is sent to the channel result as is.
        this.result.success((Boolean) obj);
        return b6.h_2.a;
    }
}
