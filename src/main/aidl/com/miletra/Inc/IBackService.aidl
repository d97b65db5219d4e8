package com.miletra.Inc;

// What a bound caller of BackService may do: send a message out on its push socket.
interface IBackService {
    boolean sendMessage(String message);
}
