// Stand-in for Catnip's LangBuilder: only the members this mod calls.
package net.createmod.catnip.lang;

public class LangBuilder {
    private final String namespace;

    public LangBuilder(String namespace) {
        this.namespace = namespace;
    }
}
