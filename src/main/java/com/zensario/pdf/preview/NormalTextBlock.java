package com.zensario.pdf.preview;

public class NormalTextBlock extends ThemePreviewPanel {
}
