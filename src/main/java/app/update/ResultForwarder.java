/*
 * Kotlin callback that passes its argument to a channel result as a Boolean; any non-Boolean
 * argument makes the cast throw.
 */
package app.update;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultForwarder implements Function1 {

    public final MethodChannel.Result result;

    public ResultForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        this.result.success((Boolean) obj);
        return Unit.INSTANCE;
    }
}
