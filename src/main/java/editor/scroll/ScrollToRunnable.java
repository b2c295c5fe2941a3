package editor.scroll;

/**
 * Класс отложенной прокрутки.
 */
public class ScrollToRunnable implements Runnable {

  /** Прокручиваемое представление. **/

  public final PagedScrollView view;

  //region Переменные класса
  public final int offset;
  //endregion

  //region Методы класса

  /**
   * Контсруктор класса.
   */
  public ScrollToRunnable(final PagedScrollView v, final int o) {

    this.view = v;
    this.offset = o;
  }

  /**
   * Отложенное перемещение.
   */
  @Override
  public void run() {

    // Scrolls to the absolute Y offset given; it does not scroll relative to the current position.
    this.view.smoothScrollTo(0, this.offset);
  }
  //endregion
}
