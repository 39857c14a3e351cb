// Stand-in for Jade's snownee.jade.api.IWailaPlugin (plain replacement: only what redstonecircuit calls).
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
