package gg.belbetec.minecraft.core;

/**
 * Just enough JSON writing for the plugin's requests.
 */
final class Json {
  /**
   * Nothing checks nesting: callers pair every open with a close and put exactly one value after
   * each key.
   */
  private final StringBuilder out = new StringBuilder(1024);

  /** A comma before the next item, except at the start of an object or a list. */
  private boolean first = true;

  Json open() {
    return begin('{');
  }

  Json close() {
    return end('}');
  }

  Json openList() {
    return begin('[');
  }

  Json closeList() {
    return end(']');
  }

  /**
   * For example open().key("a").value(1).key("b").value("x").close() gives {"a":1,"b":"x"}.
   */
  Json key(String name) {
    comma();
    quote(name);
    out.append(':');
    // The value that follows is not introduced by one.
    first = true;
    return this;
  }

  Json value(String text) {
    comma();
    quote(text);
    first = false;
    return this;
  }

  Json value(long number) {
    comma();
    out.append(number);
    first = false;
    return this;
  }

  Json value(double number) {
    comma();
    // Written through Java's double formatting, so only finite values come out as JSON numbers.
    out.append(number);
    first = false;
    return this;
  }

  Json none() {
    comma();
    out.append("null");
    first = false;
    return this;
  }

  @Override
  public String toString() {
    return out.toString();
  }

  private Json begin(char bracket) {
    comma();
    out.append(bracket);
    first = true;
    return this;
  }

  /**
   * No comma check: a closing bracket never follows a comma. The next sibling then gets one.
   */
  private Json end(char bracket) {
    out.append(bracket);
    first = false;
    return this;
  }

  private void comma() {
    if (!first) out.append(',');
  }

  private void quote(String text) {
    out.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"':
          out.append("\\\"");
          break;
        case '\\':
          out.append("\\\\");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\t':
          out.append("\\t");
          break;
        default:
          // Anything below U+0020 has an escape and is not legal raw in a string.
          if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
          else out.append(c);
      }
    }
    out.append('"');
  }
}
