/*
 * Supplies Item objects for Dagger injection: it keeps four providers given at construction, and
 * each get() call takes one value from each provider and passes them in order to the Item
 * constructor through newInstance.
 */
package app.factory;

import com.yandex.div.core.u0_2;
import com.yandex.div.core.w0_2;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ItemFactory implements Factory<Item> {
    private final Provider<config.Config> configProvider;
    private final Provider<w0_2> viewProvider;
    private final Provider<u0_2> contextProvider;
    private final Provider<style.Style> styleProvider;

    public ItemFactory(Provider<config.Config> config, Provider<w0_2> view, Provider<u0_2> context, Provider<style.Style> style) {
        this.configProvider = config;
        this.viewProvider = view;
        this.contextProvider = context;
        this.styleProvider = style;
    }

    /**
     * Only wraps the constructor; no Item is built until get() is called.
     */
    public static ItemFactory create(Provider<config.Config> config, Provider<w0_2> view, Provider<u0_2> context, Provider<style.Style> style) {
        return new ItemFactory(config, view, context, style);
    }

    /**
     * Takes values already resolved, so code holding the instances can build an Item without
     * providers.
     */
    public static Item newInstance(config.Config config, w0_2 view, u0_2 context, style.Style style) {
        return new Item(config, view, context, style);
    }

    @Override // javax.inject.Provider
    public Item get() {
        // Every call asks each provider again.
        return newInstance(this.configProvider.get(), this.viewProvider.get(), this.contextProvider.get(), this.styleProvider.get());
    }
}
