package app.config;

/**
 * The kind of annotation element a page tool draws or a drawn element is (pen line, shapes,
 * text, image, signature fields, pointers...).
 */
public enum ElementType2 {
    None,
    Select,
    Line,
    Highlight,
    Rect,
    Ellipse,
    ArrowLine,
    Points,
    Eraser,
    Text,
    Image,
    AudioBubble,
    VoiceTag,
    Signature,
    Sign,
    LaserPointer,
    UserPointer
}
