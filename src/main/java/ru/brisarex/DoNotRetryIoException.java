package ru.brisarex;

import java.io.IOException;

/**
 * Не нужно пытаться повторить загрузку из-за нее, например, нет свободнего места на девайсе.
 * 
 */
public class DoNotRetryIoException extends IOException {
  /**
   * Being an IOException, it passes through every throws IOException signature without wrapping.
   */
  public DoNotRetryIoException(String s) {
    super(s);
  }
}
