package dev.juke.client;

import dev.juke.game.Instrument;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item stacks rendered as instrument props: sticks with an overridden item model
 * for the guitar, piano, microphone and drum kit, and a plain stick as drumstick.
 */
public final class InstrumentProps {
    private InstrumentProps() {}

    /**
     * The array indices must match the create(...) calls below: 0 guitar, 1 piano, 2 microphone, 3
     * drums.
     */
    private static final String[] MODELS = {"guitar", "piano", "microphone", "drums"};

    /** Guitar prop. */
    public static final ItemStack GUITAR = create(0);
    /** Keyboard prop. */
    public static final ItemStack PIANO = create(1);
    /** Microphone prop. */
    public static final ItemStack MICROPHONE = create(2);
    /** Drum kit prop, worn rather than held. */
    public static final ItemStack DRUM_KIT = create(3);

    /** A plain stick, held in each hand for the drums. */
    public static final ItemStack DRUMSTICK = new ItemStack(Items.STICK);

    /** A stick whose item model is replaced by {@code juke:<model>}. */
    private static ItemStack create(int typeIndex) {
        ItemStack stack = new ItemStack(Items.STICK);
        // Only the item model component changes, so each prop is still a stick item that is drawn
        // with the juke model.
        stack.set(DataComponents.ITEM_MODEL,
                Identifier.fromNamespaceAndPath("juke", MODELS[typeIndex]));
        return stack;
    }

    /** The prop in {@code arm}'s hand for {@code instrument}, null when nothing is held there. */
    public static ItemStack held(Instrument instrument, HumanoidArm arm) {
        // The switch names every Instrument constant, so adding a constant without a case here
        // will not compile.
        return switch (instrument) {
            case GUITAR -> arm == HumanoidArm.RIGHT ? GUITAR : null;
            case ELECTRIC_PIANO -> arm == HumanoidArm.RIGHT ? PIANO : null;
            case VOICE -> arm == HumanoidArm.RIGHT ? MICROPHONE : null;
            // Drums are the only instrument with a prop in both hands, since DRUMSTICK is returned
            // for either arm.
            case DRUMS -> DRUMSTICK;
        };
    }

    /** The worn prop (drum kit), null when nothing is worn. */
    public static ItemStack worn(Instrument instrument) {
        // Only drums have a worn prop, and the other instruments get null, so callers must check
        // for null.
        return instrument == Instrument.DRUMS ? DRUM_KIT : null;
    }
}
