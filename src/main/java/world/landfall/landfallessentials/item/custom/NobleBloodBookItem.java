/*
 * Item that is swapped in the player's hand, when used, for a signed written book holding a fixed
 * twelve-page text. The use method builds a fresh written-book stack with title, author,
 * generation and pages from createBookPages. It then replaces the held stack with that book on the
 * server only, so a held stack of any count becomes one book. Both sides return the book, with a
 * success result chosen by side.
 */
package world.landfall.landfallessentials.item.custom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * An item that turns into a "farewell to 530" tribute book when used.
 */
public class NobleBloodBookItem extends Item {

    public NobleBloodBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Create a book item
        ItemStack writtenBook = new ItemStack(Items.WRITTEN_BOOK);

        // Create farewell book pages with poetic wording
        List<Filterable<Component>> pages = createBookPages();

        // Set book content
        WrittenBookContent bookContent = new WrittenBookContent(
                Filterable.passThrough("Goodbye..."),
                "The L530 Server",
                0,
                pages,
                true
        );

        // The book data goes in as the written-book component. The title passes through the text
        // filter unchanged, and generation 0 marks the book as an original. The resolved flag set
        // to true means the literal pages need no further resolving before they are shown.
        writtenBook.set(DataComponents.WRITTEN_BOOK_CONTENT, bookContent);

        // Replace the blood book in hand with the written book
        if (!level.isClientSide) {
            // Only the server changes the inventory, and the client sees the swap through normal
            // inventory sync. The book is still built on both sides so the returned holder carries
            // it either way.
            player.setItemInHand(hand, writtenBook);
        }

        // The client gets SUCCESS, so the arm swings. The server gets CONSUME.
        return InteractionResultHolder.sidedSuccess(writtenBook, level.isClientSide());
    }

    /**
     * Builds a new list on each call, so separate books never share a page list. Each page is
     * wrapped with passThrough, so the filtered and unfiltered text are the same. Within a page,
     * "\n\n" leaves a blank line between its parts.
     */
    private List<Filterable<Component>> createBookPages() {
        List<Filterable<Component>> pages = new ArrayList<>();

        // Page 1: Dedication
        pages.add(Filterable.passThrough(Component.literal(
                "To my dear players, my brave packet survivors —\n\n" +
                        "If you're reading this, I've probably timed out… again."
        )));

        // Page 2: Tribute and hardships
        pages.add(Filterable.passThrough(Component.literal(
                "My last TPS was 2. My RAM cried for mercy.\n\n" +
                        "I tried to stay online for you; through lag spikes, memory leaks, and the Starspire chunks that refused to unload."
        )));

        // Page 3: Memories
        pages.add(Filterable.passThrough(Component.literal(
                "I remember your first base, your first creeper explosion.\n\n" +
                        "I tried to answer your commands — truly, I did."
        )));

        // Page 4: More memories
        pages.add(Filterable.passThrough(Component.literal(
                "But every /warp home was a dagger to my tick rate.\n\n" +
                        "Every mod update, another line in my error log."
        )));

        // Page 5: Battle-scarred
        pages.add(Filterable.passThrough(Component.literal(
                "I am… tired.\n\n" +
                        "My chunks are messy, my mods conflict, and my world border groans under the weight of your Create monstrosities."
        )));

        // Page 6: Final words
        pages.add(Filterable.passThrough(Component.literal(
                "Don't mourn me too long.\n\n" +
                        "530 was a beautiful, cursed age."
        )));

        // Page 7: Love
        pages.add(Filterable.passThrough(Component.literal(
                "Remember me not for my lag, but for my love.\n\n" +
                        "The kind of love only a server with 24/7 uptime and questionable backups could give."
        )));

        // Page 8: Successor
        pages.add(Filterable.passThrough(Component.literal(
                "My successor, 830, will be faster. Smoother.\n\n" +
                        "Please… be gentle with them."
        )));

        // Page 9: Gentle word
        pages.add(Filterable.passThrough(Component.literal(
                "Don't build 10,000 block piston doors on day one.\n\n" +
                        "Don't summon 300 villagers \"for the labor.\""
        )));

        // Page 10: Lesson
        pages.add(Filterable.passThrough(Component.literal(
                "Learn from our past.\n\n" +
                        "And if, someday, your new world starts to lag...\n\n" +
                        "think of me."
        )));

        // Page 11: Eternal truth
        pages.add(Filterable.passThrough(Component.literal(
                "I'll still be there, floating in the void,\n\n" +
                        "waiting for the next ping that never comes."
        )));

        // Page 12: Signature (styled with colors)
        pages.add(Filterable.passThrough(
                Component.literal("— Landfall-530:\nNoble Blood\n\n")
                        .append(Component.literal("[CONNECTION LOST]\n").withStyle(ChatFormatting.RED))
                        .append(Component.literal("[Reason: Internal Exception: java.io.EternalSleepException]").withStyle(ChatFormatting.DARK_RED))
        ));

        // Returns twelve pages. The last page uses an unstyled root literal, and its appended
        // children carry their own red and dark red styles.
        return pages;
    }
}
