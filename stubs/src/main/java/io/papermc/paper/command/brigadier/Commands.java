/* Stand-in for the Paper server API: the registrar of Brigadier command trees. */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

public final class Commands {
    private final List<LiteralCommandNode<CommandSourceStack>> roots = new ArrayList<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public void register(LiteralCommandNode<CommandSourceStack> node) {
        roots.add(node);
    }

    /** Host side: runs the words of a typed command; false when no registered tree takes them. */
    public boolean dispatch(CommandSourceStack source, String[] words) {
        for (LiteralCommandNode<CommandSourceStack> root : roots) {
            if (root.execute(words, 0, source) >= 0) {
                return true;
            }
        }
        return false;
    }
}
