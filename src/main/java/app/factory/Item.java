/*
 * Immutable holder of the config, w0_2 view, u0_2 context and style given to its constructor. Each
 * value is kept in a final field that is set once.
 */
package app.factory;

import com.yandex.div.core.u0_2;
import com.yandex.div.core.w0_2;

public final class Item {
    private final config.Config config;
    private final w0_2 view;
    private final u0_2 context;
    private final style.Style style;

    public Item(config.Config config, w0_2 view, u0_2 context, style.Style style) {
        this.config = config;
        this.view = view;
        this.context = context;
        this.style = style;
    }
}
