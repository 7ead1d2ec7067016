/*
 * Channel logos from the live catalog, loaded through the owner's image loader once it exists.
 */
package core;

import com.talvavel.tv.legacy.data.Channel;

import e.PanelCallbacks;

public final class ChannelLogoProvider implements LogoProvider {
    public final PanelCallbacks owner;

    public ChannelLogoProvider(PanelCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public String logoUrl(Channel channel) {
        return channel.logo.startsWith("http") ? channel.logo : "";
    }
}
