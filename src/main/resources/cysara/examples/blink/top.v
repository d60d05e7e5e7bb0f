`timescale 1ns / 1ps

// Blinks the first LED from the 50 MHz board clock: the LED toggles every
// HALF_PERIOD clock cycles, so the default gives one blink per second.
module top #(
    parameter integer HALF_PERIOD = 25_000_000
) (
    input  wire clk,
    output reg  led = 1'b0
);
    localparam [24:0] LAST = HALF_PERIOD - 1;

    reg [24:0] count = 25'd0;

    always @(posedge clk) begin
        if (count == LAST) begin
            count <= 25'd0;
            led   <= ~led;
        end else begin
            count <= count + 25'd1;
        end
    end
endmodule
