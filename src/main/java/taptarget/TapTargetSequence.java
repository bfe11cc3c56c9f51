package taptarget;

import java.util.LinkedList;
import java.util.Queue;

import prompts.TapTargetPrompt;

/**
 * Shows prompts one after the other in the order they were added; the finish action runs after
 * the last one is closed.
 */
public class TapTargetSequence {

    private final Queue<TapTargetPrompt> prompts = new LinkedList<>();
    private Runnable onFinish;
    private boolean active = false;

    public TapTargetSequence() {
    }

    public TapTargetSequence addPrompt(TapTargetPrompt prompt) {
        prompts.add(prompt);
        return this;
    }

    public TapTargetSequence addTarget(TapTarget target) {
        prompts.add(target.prompt);
        return this;
    }

    public TapTargetSequence setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
        // A sequence that already ran out finishes at once.
        if (active && prompts.isEmpty() && onFinish != null) {
            active = false;
            onFinish.run();
        }
        return this;
    }

    public void start() {
        active = true;
        showNext();
    }

    public void show() {
        start();
    }

    private void showNext() {
        TapTargetPrompt prompt = prompts.poll();
        if (prompt == null) {
            if (onFinish != null) {
                active = false;
                onFinish.run();
            }
            return;
        }
        prompt.show(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
    }
}
