// Stand-in host (not the real game): console lines on the open screen. :screen draws a frame (mouse at the last click)
// and prints the widgets, texts and tooltips; :shot saves it as PNG; clicks, typing, keys and scrolling go to the screen.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import javax.imageio.ImageIO;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

final class ScreenConsole {
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265);

    private final Minecraft mc;
    private final Consumer<String> out;
    private final IntSupplier tick;
    private int mouseX, mouseY;
    private int lastButton = -1, lastTick = Integer.MIN_VALUE;
    private double lastX, lastY;

    ScreenConsole(Minecraft mc, Consumer<String> out, IntSupplier tick) {
        this.mc = mc;
        this.out = out;
        this.tick = tick;
    }

    void run(String[] w, String line) {
        Screen s = mc.screen;
        if (s == null) {
            out.accept("[host] no screen open");
            return;
        }
        String rest = line.length() > w[0].length() ? line.substring(w[0].length() + 1) : "";
        switch (w[0]) {
            case ":screen" -> describe(s);
            case ":click" -> click(s, rest);
            case ":clickat" -> {
                boolean right = w.length == 4 && w[3].equalsIgnoreCase("right");
                Double x = num(w, 1), y = num(w, 2);
                if (x == null || y == null || w.length != (right ? 4 : 3)) out.accept("[host] Usage: :clickat <x> <y> [right]");
                else clickAt(s, x, y, right ? 1 : 0, "");
            }
            case ":type" -> {
                for (char c : rest.toCharArray()) if (mc.screen != null) mc.screen.charTyped(c);
            }
            case ":press" -> {
                Integer key = w.length == 2 ? KEYS.get(w[1].toLowerCase(Locale.ROOT)) : null;
                if (key == null) out.accept("[host] Usage: :press <escape|enter|backspace|tab|delete|left|right|up|down>");
                else s.keyPressed(key);
            }
            case ":scroll" -> {
                Double x = num(w, 1), y = num(w, 2), a = num(w, 3);
                if (x == null || y == null || a == null || w.length != 4) {
                    out.accept("[host] Usage: :scroll <x> <y> <amount>");
                    return;
                }
                mouseX = (int) Math.floor(x);
                mouseY = (int) Math.floor(y);
                s.mouseScrolled(x, y, 0, a);
            }
            case ":shot" -> shot(s, rest.trim());
            default -> out.accept("[host] Unknown console command " + w[0]);
        }
    }

    private static Double num(String[] w, int i) {
        try {
            return i < w.length ? Double.parseDouble(w[i]) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    private GuiGraphicsExtractor frame(Screen s) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindowWidth(), mc.getWindowHeight());
        s.extractBackground(g, mouseX, mouseY, 0f);
        s.extractRenderState(g, mouseX, mouseY, 0f);
        return g;
    }

    private static List<AbstractWidget> widgets(Screen s) {
        List<AbstractWidget> list = new ArrayList<>();
        for (GuiEventListener l : s.children()) if (l instanceof AbstractWidget w) list.add(w);
        return list;
    }

    private void describe(Screen s) {
        GuiGraphicsExtractor g = frame(s);
        out.accept("screen: " + s.getTitle().getString() + " (" + s.width + "x" + s.height + ")");
        List<AbstractWidget> ws = widgets(s);
        for (int i = 0; i < ws.size(); i++) {
            AbstractWidget w = ws.get(i);
            StringBuilder b = new StringBuilder("#").append(i + 1).append(' ').append(kind(w))
                    .append(" \"").append(w.getMessage().getString()).append('"');
            if (w instanceof EditBox e) {
                b.append(" value=\"").append(e.getValue()).append('"');
                if (e.getHint() != null && !e.getHint().getString().isEmpty()) b.append(" hint=\"").append(e.getHint().getString()).append('"');
            } else if (w instanceof AbstractSliderButton sl) {
                b.append(" value=").append(String.format(Locale.ROOT, "%.3f", sl.getValue()));
            }
            if (!w.active) b.append(" inactive");
            if (!w.visible) b.append(" hidden");
            if (w.isFocused()) b.append(" focused");
            out.accept(b.append(" at ").append(w.getX()).append(',').append(w.getY()).append(' ')
                    .append(w.getWidth()).append('x').append(w.getHeight()).toString());
        }
        Map<String, GuiGraphicsExtractor.Text> texts = new LinkedHashMap<>();
        for (GuiGraphicsExtractor.Text t : g.texts()) if (!t.text().isBlank()) texts.putIfAbsent(t.text(), t);
        for (GuiGraphicsExtractor.Text t : texts.values()) out.accept("text: \"" + t.text() + "\" at " + t.x() + "," + t.y());
        for (List<String> tip : g.tooltips()) out.accept("tooltip: " + String.join(" / ", tip));
    }

    private static String kind(AbstractWidget w) {
        if (w instanceof EditBox) return "EditBox";
        if (w instanceof AbstractSliderButton) return "Slider";
        return w instanceof AbstractButton ? "Button" : w.getClass().getSimpleName();
    }

    private void click(Screen s, String args) {
        String a = args.trim();
        int button = 0;
        if (a.toLowerCase(Locale.ROOT).endsWith(" right")) {
            button = 1;
            a = a.substring(0, a.length() - 6).trim();
        }
        if (a.isEmpty()) {
            out.accept("[host] Usage: :click <n|label> [right]");
            return;
        }
        // By number, else the one label equal to the text (ignoring case), else the one label containing it.
        List<AbstractWidget> ws = widgets(s);
        List<Integer> exact = new ArrayList<>(), partial = new ArrayList<>();
        String want = a.toLowerCase(Locale.ROOT);
        for (int i = 0; i < ws.size(); i++) {
            String label = ws.get(i).getMessage().getString().toLowerCase(Locale.ROOT);
            if (want.equals(String.valueOf(i + 1)) || label.equals(want)) exact.add(i);
            else if (label.contains(want)) partial.add(i);
        }
        List<Integer> found = exact.isEmpty() ? partial : exact;
        if (found.size() != 1) {
            List<String> nums = found.stream().map(i -> "#" + (i + 1)).toList();
            out.accept("[host] " + (found.isEmpty() ? "No widget " : "Several widgets: " + String.join(", ", nums) + " for ") + "\"" + a + "\"");
            return;
        }
        int index = found.get(0);
        AbstractWidget w = ws.get(index);
        clickAt(s, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, button,
                "#" + (index + 1) + " \"" + w.getMessage().getString() + "\" ");
    }

    /** Press and release; the same button at the same point within 5 ticks is a double click. */
    private void clickAt(Screen s, double x, double y, int button, String what) {
        int now = tick.getAsInt();
        boolean dbl = button == lastButton && x == lastX && y == lastY && now - lastTick <= 5;
        lastButton = button;
        lastX = x;
        lastY = y;
        lastTick = now;
        mouseX = (int) Math.floor(x);
        mouseY = (int) Math.floor(y);
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        boolean taken = s.mouseClicked(event, dbl);
        Screen after = mc.screen;
        if (after != null) after.mouseReleased(event);
        out.accept("[host] " + (button == 1 ? "right " : "") + (dbl ? "double " : "") + "click " + what + "at " + fmt(x) + "," + fmt(y)
                + (taken ? "" : " (nothing took it)"));
    }

    private void shot(Screen s, String name) {
        if (name.isEmpty() || name.contains(" ")) {
            out.accept("[host] Usage: :shot <file.png>");
            return;
        }
        File f = FabricLoader.getInstance().getGameDir().resolve(name).toAbsolutePath().normalize().toFile();
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            ImageIO.write(frame(s).image(), "png", f);
            out.accept("[host] Screenshot saved to " + f);
        } catch (IOException e) {
            out.accept("[host] Cannot write " + f + ": " + e.getMessage());
        }
    }
}
