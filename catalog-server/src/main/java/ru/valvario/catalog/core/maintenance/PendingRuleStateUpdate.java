/*
 * Immutable description of a change still to be applied to a rule's state. It records which reset
 * or initialization to perform, whether to clear the triggered flag, and an id for the update.
 * Factory and with-methods return new instances, and the ones they create for a required update
 * get a freshly generated random id. The shared NONE instance carries no id.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.spi.model.MaintenancePolicyRuleBaselineMode;

public record PendingRuleStateUpdate(
        Action action,
        boolean clearTriggered,
        Optional<UUID> updateId)
{
    /**
     * Each action has a fixed integer code; fromValue is the inverse of value and rejects any
     * other code with IllegalArgumentException.
     */
    public enum Action
    {
        NONE(0),
        INITIALIZE_GOING_FORWARD(1),
        RESET_CATCH_UP(2),
        RESET_GOING_FORWARD(3);

        private final int value;

        Action(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return value;
        }

        public static Action fromValue(int value)
        {
            return switch (value) {
                case 0 -> NONE;
                case 1 -> INITIALIZE_GOING_FORWARD;
                case 2 -> RESET_CATCH_UP;
                case 3 -> RESET_GOING_FORWARD;
                default -> throw new IllegalArgumentException("Unknown pending state action: " + value);
            };
        }
    }

    private static final PendingRuleStateUpdate NONE = new PendingRuleStateUpdate(Action.NONE, false, Optional.empty());

    public static PendingRuleStateUpdate none()
    {
        return NONE;
    }

    public static PendingRuleStateUpdate initializeGoingForward()
    {
        return new PendingRuleStateUpdate(Action.INITIALIZE_GOING_FORWARD, false, Optional.of(UUID.randomUUID()));
    }

    /**
     * Collapses to the shared NONE when nothing needs doing; otherwise updateId must be non-null,
     * because Optional.of throws on null.
     */
    public static PendingRuleStateUpdate of(Action action, boolean clearTriggered, UUID updateId)
    {
        if (action == Action.NONE && !clearTriggered) {
            return none();
        }
        return new PendingRuleStateUpdate(action, clearTriggered, Optional.of(updateId));
    }

    public boolean updateRequired()
    {
        return action != Action.NONE || clearTriggered;
    }

    /**
     * Throws NoSuchElementException when no id is present, as in NONE; check updateRequired first.
     */
    public UUID requiredUpdateId()
    {
        return updateId.orElseThrow();
    }

    /**
     * Keeps the action but replaces the id, so a changed state gets a new id; an instance already
     * clearing is returned unchanged with its old id.
     */
    public PendingRuleStateUpdate withClearTriggered()
    {
        if (clearTriggered) {
            return this;
        }
        return new PendingRuleStateUpdate(action, true, Optional.of(UUID.randomUUID()));
    }

    public PendingRuleStateUpdate withResetBaseline(MaintenancePolicyRuleBaselineMode baselineMode)
    {
        Action resetAction =
                switch (baselineMode) {
                    case CATCH_UP -> Action.RESET_CATCH_UP;
                    case GOING_FORWARD -> Action.RESET_GOING_FORWARD;
                };

        // A pending going-forward initialization already covers a going-forward reset, so the
        // current instance and its id are kept. Any other pair replaces the action, e.g.
        // RESET_CATCH_UP over INITIALIZE_GOING_FORWARD, and keeps clearTriggered.
        if (action == Action.INITIALIZE_GOING_FORWARD && resetAction == Action.RESET_GOING_FORWARD) {
            return this;
        }

        return new PendingRuleStateUpdate(resetAction, clearTriggered, Optional.of(UUID.randomUUID()));
    }
}
