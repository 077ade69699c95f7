package extension;

/**
 * A host's extension of the add-file menu (extra entries beside the built-in ones). The app ships
 * none: AddFileHelper.MenuIcons.getExtension() answers null and the built-in table is used.
 */
public interface AddFileExtension {
}
