package com.belrazo.binder.ui.chat;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Hands ViewModelProvider the shared BinderChatViewModel of a binder (BinderChatViewModel.getInstance),
 * so every screen of the chat that asks its provider for a BinderChatViewModel gets that one instance.
 */
public class ChatViewModelFactory implements ViewModelProvider.Factory {
    private final BinderChatViewModel viewModel;

    public ChatViewModelFactory(BinderChatViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(BinderChatViewModel.class)) {
            return (T) viewModel;
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
