// The web note editor's page script (WebNoteEditorFragment injects it after each page load and calls
// mx_editor.init()): the note's body becomes editable; the format bar's commands run through
// mx_editor.execCommand; the page tells the app (window.HtmlEditor) when the keyboard is wanted and
// which commands are active at the caret (a comma-separated list of command names).
var mx_editor = {
    STATES: ['bold', 'italic', 'underline', 'strikeThrough', 'insertOrderedList', 'insertUnorderedList',
        'justifyLeft', 'justifyCenter', 'justifyRight', 'justifyFull'],

    init: function () {
        var body = document.body;
        body.setAttribute('contenteditable', 'true');
        if (!body.firstChild) {
            body.innerHTML = '<p><br></p>';
        }
        body.addEventListener('focus', function () { window.HtmlEditor.showIME(true); });
        body.addEventListener('blur', function () { window.HtmlEditor.showIME(false); });
        document.addEventListener('selectionchange', mx_editor.reportState);
        body.addEventListener('input', mx_editor.reportState);
    },

    execCommand: function (command, value) {
        document.body.focus();
        if (command === 'h1' || command === 'h2') {
            var current = document.queryCommandValue('formatBlock').toLowerCase();
            document.execCommand('formatBlock', false, current === command ? 'p' : command);
        } else {
            document.execCommand(command, false, value === undefined ? null : value);
        }
        mx_editor.reportState();
    },

    reportState: function () {
        var states = [];
        mx_editor.STATES.forEach(function (command) {
            if (document.queryCommandState(command)) {
                states.push(command);
            }
        });
        var block = document.queryCommandValue('formatBlock').toLowerCase();
        if (block === 'h1' || block === 'h2') {
            states.push(block);
        }
        window.HtmlEditor.updateButtonStatus(states.join(','), document.body.clientWidth);
    }
};
